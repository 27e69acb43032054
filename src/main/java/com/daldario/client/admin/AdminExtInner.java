/*
 * Declares an empty interface that JMSManagerImpl implements; it adds no methods of its own.
 */
package com.daldario.client.admin;

public interface AdminExtInner {

}
