/*
 * Declares one method, dispose, with no arguments and no result.
 */
package com.gt3.gtphotoalbums3d;

public interface IDisposable {
    void dispose();
}
