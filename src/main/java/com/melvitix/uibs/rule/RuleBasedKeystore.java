/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.melvitix.uibs.rule;

public class RuleBasedKeystore {
}
