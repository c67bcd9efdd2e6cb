package com.belbeno.framework.plugin.vulnck;

/**
 * Thrown when a required value test cannot be evaluated.
 */
public class ValueTestException extends Exception {

}
