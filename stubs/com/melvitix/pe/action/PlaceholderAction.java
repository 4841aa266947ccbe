/* Stand-in for the web platform's placeholder for an action not yet written. */
package com.melvitix.pe.action;

public class PlaceholderAction implements Action {
}
