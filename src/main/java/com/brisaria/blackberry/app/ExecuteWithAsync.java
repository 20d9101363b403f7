/*
 * Declares a single callback that takes any number of untyped arguments.
 */
package com.brisaria.blackberry.app;

public interface ExecuteWithAsync {
	void goAsync(Object... params);
}
