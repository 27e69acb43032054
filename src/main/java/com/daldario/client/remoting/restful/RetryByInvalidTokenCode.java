/*
 * A runtime method marker: the token-refresh proxy logs in again and repeats a marked call once
 * when it gets an invalid-token status.
 */
package com.daldario.client.remoting.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface RetryByInvalidTokenCode {
}
