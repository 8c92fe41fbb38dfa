/*
 * Single-method callback interface taking no arguments and returning nothing.
 */
package com.obnenor.onnandbup.ext;

public interface FinishListener{
    void onFinish();
}
