/*
 * Declares a model class with no fields or methods.
 */
package com.renlenix.model;

public class LinkPropertyLabelProvider {

}
