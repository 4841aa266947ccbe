/* Stand-in for the web platform's base executable action. */
package com.melvitix.pe.action;

public abstract class AbstractExecutableAction implements Action, Executable {
}
