/*
 * Declares an empty final class, which cannot be subclassed and holds no state.
 */
package com.obsalia.library.integrity;

public final class IntegrityHelpers {
}
