package org.renvano.gmc.aop;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Logging aspect is intended for logging all methods with annotation @EachCallLogging. Logger event is info.
 */
@Aspect
@Component
@ConditionalOnProperty(name = "logging.aspect.enabled", havingValue = "true")
@Slf4j
public class LoggingAspect {
    /**
     * Method logging of method call.
     *
     * @param jp JoinPoint
     */
    @Before("@annotation(org.renvano.gmc.utils.EachCallLogging)")
    public void logMethodCall(JoinPoint jp) {

        String methodName = jp.getSignature().getName();
        log.info("Method has been called [methodName={}]. ", methodName);
    }
}
