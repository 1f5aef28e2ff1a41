/*
 * Declares an empty, package-private class with no fields or methods.
 */
package com.gallevo.sdk.internal;

final class EmptyHolder {
}
