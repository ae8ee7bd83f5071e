/*
 * Declares an empty final class with no fields or methods.
 */
package com.telrirex.premium.appli.lien;

public final class Placeholder {
}
