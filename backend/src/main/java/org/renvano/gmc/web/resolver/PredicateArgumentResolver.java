/*
 * Resolves QueryDSL Predicate arguments for Spring messaging handler methods. supportsParameter
 * accepts parameters whose type is Predicate. resolveArgument turns the message's native STOMP
 * headers into a multi-value parameter map and passes it to QuerydslPredicateBuilder. The domain
 * type comes from the @QuerydslPredicate root when one is set; otherwise it is taken from the
 * handler method's return type, unwrapping generic arguments. Bindings come from the annotation's
 * bindings class when present, and are the factory's defaults for the domain type otherwise.
 */
package org.renvano.gmc.web.resolver;

import com.querydsl.core.types.Predicate;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.renvano.gmc.messages.GmcMessageSource;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.MethodParameter;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;
import org.springframework.data.querydsl.binding.QuerydslBindingsFactory;
import org.springframework.data.querydsl.binding.QuerydslPredicate;
import org.springframework.data.querydsl.binding.QuerydslPredicateBuilder;
import org.springframework.data.util.CastUtils;
import org.springframework.data.util.ClassTypeInformation;
import org.springframework.data.util.TypeInformation;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.invocation.HandlerMethodArgumentResolver;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Argument resolver for {@link Predicate}.
 */
public class PredicateArgumentResolver implements HandlerMethodArgumentResolver {
    /** {@link QuerydslBindingsFactory} to generate {@link QuerydslBindings}. */
    private final QuerydslBindingsFactory bindingsFactory;

    /** Builder to create generate {@link Predicate}. */
    private final QuerydslPredicateBuilder predBuilder;

    /** System headers. */
    private final Set<String> sysHeaders = new HashSet<>(Arrays.asList("destination", "id"));

    /** Start timestamp parameter name. */
    private final String START_TS_PARAM_NAME = "startTimestamp";

    /**
     * Construct {@link PredicateArgumentResolver}.
     *
     * @param factory {@link QuerydslBindingsFactory}
     * @param conversionSrvc Conversion service. If not specified creates default.
     */
    public PredicateArgumentResolver(QuerydslBindingsFactory factory,
        Optional<ConversionService> conversionSrvc) {
        this.bindingsFactory = factory;

        // Uses the supplied conversion service, or a fresh DefaultConversionService when the
        // Optional is empty, together with the factory's entity path resolver.
        predBuilder = new QuerydslPredicateBuilder(
            conversionSrvc.orElseGet(DefaultConversionService::new),
            factory.getEntityPathResolver());
    }

    public boolean supportsParameter(MethodParameter param) {
        if (Predicate.class.equals(param.getParameterType()))
            return true;

        // Reached only when the type is not Predicate, so an @QuerydslPredicate annotation on any
        // other parameter type fails fast with a message giving its index and type.
        if (param.hasParameterAnnotation(QuerydslPredicate.class)) {
            throw new IllegalArgumentException(GmcMessageSource.message("err.unsupported-argument-type",
                                                                        new Object[] {param.getParameterIndex(),
                                                                        param.getParameterType()}));
        }

        return false;
    }

    public Object resolveArgument(@NotNull MethodParameter param, Message<?> msg) {
        // A linked map keeps the headers in the order they were read, each with its list of
        // values.
        LinkedMultiValueMap map = new LinkedMultiValueMap();

        // Extract native STOMP headers.
        Object headers = msg.getHeaders().get("nativeHeaders");

        // If the message has no native headers map, the map stays empty and the predicate is built
        // from no parameters.
        if (headers instanceof MultiValueMap) {
            for (Map.Entry<String, List<String>> ent : ((MultiValueMap<String, String>)headers).entrySet()) {
                String name = ent.getKey();

                // The match is case-sensitive, so "destination" and "id" are skipped but "ID" is
                // passed through.
                if (sysHeaders.contains(name))
                    continue;

                // The header name matches ignoring case, but it is stored under its original
                // spelling. Only its first value is split on ';'; for example, "100;200" becomes
                // the two values "100" and "200", and any further values are dropped.
                if (START_TS_PARAM_NAME.equalsIgnoreCase(name)) {
                    Iterator<String> valuesIt = ent.getValue().iterator();

                    if (valuesIt.hasNext())
                        map.addAll(name, Arrays.asList(valuesIt.next().split(";")));
                }
                else
                    map.addAll(name, ent.getValue());
            }
        }

        Optional<QuerydslPredicate> annotation = Optional.ofNullable(
            param.getParameterAnnotation(QuerydslPredicate.class));

        // getRequiredActualType throws when no actual type can be derived from the detected type.
        TypeInformation<?> domainType = extractTypeInfo(param).getRequiredActualType();

        Optional<Class<? extends QuerydslBinderCustomizer<?>>> bindings = annotation
            .map(QuerydslPredicate::bindings)
            .map(CastUtils::cast);

        // If the annotation gives a bindings class, the bindings are built with that customizer;
        // otherwise the factory's default bindings for the domain type are used.
        return predBuilder.getPredicate(domainType, map,
            bindings.map(it -> bindingsFactory.createBindingsFor(domainType, it))
                .orElseGet(() -> bindingsFactory.createBindingsFor(domainType)));
    }

    /**
     * Extract information about target object type from passed {@link MethodParameter}.
     *
     * @param param Method parameter.
     * @return Type information about target object type.
     */
    private static TypeInformation<?> extractTypeInfo(MethodParameter param) {
        Optional<QuerydslPredicate> annotation = Optional
            .ofNullable(param.getParameterAnnotation(QuerydslPredicate.class));

        // A root of Object.class counts as unset and falls through to detection from the method's
        // return type.
        return annotation
            .filter(it -> !Object.class.equals(it.root()))
            .<TypeInformation<?>>map(it -> (TypeInformation<?>)ClassTypeInformation.from(it.root()))
            .orElseGet(() -> detectDomainType(param));
    }

    /**
     * Detect information about target object type fro passed {@link MethodParameter}.
     *
     * @param param Method parameter.
     * @return Type information about target object type.
     */
    private static TypeInformation<?> detectDomainType(MethodParameter param) {
        Method mtd = param.getMethod();

        // A parameter not tied to a method, such as a constructor parameter, has no return type to
        // inspect, so it is rejected.
        if (mtd == null)
            throw new IllegalArgumentException("Method parameter is not backed by a method!");

        return detectDomainType(ClassTypeInformation.fromReturnTypeOf(mtd));
    }

    /**
     * Detect information about target object type from passed source type.
     *
     * @param src Source type information.
     * @return Type information about target object type.
     */
    private static TypeInformation<?> detectDomainType(TypeInformation<?> src) {
        // A type with no generic arguments is itself the domain type.
        if (src.getTypeArguments().isEmpty())
            return src;

        TypeInformation<?> actualType = src.getActualType();

        if (actualType == null) {
            throw new IllegalArgumentException(
                String.format("Could not determine domain type from %s!", src));
        }

        // Recurses while the actual type differs; for example, a return type List<Foo> resolves to
        // Foo, which has no type arguments and is returned.
        if (src != actualType)
            return detectDomainType(actualType);

        if (src instanceof Iterable<?>)
            return src;

        return detectDomainType(src.getRequiredComponentType());
    }
}
