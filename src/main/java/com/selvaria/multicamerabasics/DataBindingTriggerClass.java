/*
 * Public class that declares no fields, constructors or methods.
 */
package com.selvaria.multicamerabasics;

public class DataBindingTriggerClass {
}
