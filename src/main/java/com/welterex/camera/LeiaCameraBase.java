/*
 * Declares the open and close calls that a camera manager implements.
 */
package com.welterex.camera;

interface LeiaCameraBase {
    void openCamera();

    void closeCamera();

}
