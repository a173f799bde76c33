/*
 * Selects which implementation the FactoryAdv overloads construct.
 */
package it.taldalor.utility.adv;

public enum AdvType {
    GOOGLE, STANDARD
}
