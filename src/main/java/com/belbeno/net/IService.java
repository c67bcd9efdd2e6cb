/*
 * close may throw any Throwable, so callers must catch or declare it.
 */
package com.belbeno.net;

/**
 * A service that holds resources until it is closed.
 */
public interface IService {

	void close() throws Throwable;

}
