/*
 * Declares an empty public class with no members or behavior.
 */
package com.talrato.placey;

public class DataBindingTriggerClass {
}
