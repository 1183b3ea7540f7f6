package org.renvano.gmc.notification.service;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.notification.INotificationDescriptor;
import org.renvano.gmc.notification.Notification;
import org.renvano.gmc.notification.config.MailTemplatesConfiguration;
import org.renvano.gmc.services.IMailService;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Abstract mail service. It processes all expressions in notification message and subject in form {{expression}} and
 * relies on {@code send} to perform actual mail sending.
 */
@RequiredArgsConstructor
public abstract class MailService implements IMailService {
    //~ Instance fields --------------------------------------------------------
    /** Expression parser and parser context. */
    protected static final ExpressionParser parser;

    protected static final TemplateParserContext templateParserCtx;

    /** Mail templates configuration. */
    protected final MailTemplatesConfiguration props;

    /**
     * Processes SpEL expressions in message and subject. Binds {@code notification} as evaluation context, therefore
     * its members are available in expressions. Expressions in form {{expression}} are supported.
     *
     * @param notification notification object.
     * @throws Exception if expression evaluation is failed.
     */
    public void send(Notification notification) throws Exception {
        Set<String> recipients = notification.getRecipients();

        if (F.isEmpty(recipients))
            return;

        // Bind notification context to expression processing context;
        EvaluationContext ctx = createContext(notification);

        // Process string subject and message expressions.
        INotificationDescriptor desc = notification.getDescriptor();

        String summary = processExpressions(GmcMessageSource.message(desc.subjectCode()), ctx);

        String text = processExpressions(GmcMessageSource.message(desc.messageCode()), ctx);

        String template = getTemplate(desc);

        // Process each recipient.
        for (String recipient : recipients)
            send(notification, recipient, template, summary, text);
    }

    abstract void send(Notification notification, String recipient, String template, String summary, String text)
            throws Exception;

    protected EvaluationContext createContext(Object rootObj) {
        return new StandardEvaluationContext(rootObj);
    }

    /** Parses and evaluates template, binding selected context. */
    protected String processExpressions(String expression, EvaluationContext ctx) {
        return parser.parseExpression(expression, templateParserCtx).getValue(ctx, String.class);
    }

    /**
     * Selects template for notification. Uses the default template if descriptor specific template is not
     * found.
     */
    protected String getTemplate(INotificationDescriptor desc) throws Exception {
        Map<String, String> templates = props.getTemplates();

        return F.isEmpty(templates)
            ? props.getDefaultTemplate()
            : props.getTemplates().getOrDefault(desc.toString(), props.getDefaultTemplate());
    }

    //~ Static fields/initializers ---------------------------------------------
    static {
        parser = new SpelExpressionParser();
        templateParserCtx = new TemplateParserContext("{{", "}}");
    }
}
