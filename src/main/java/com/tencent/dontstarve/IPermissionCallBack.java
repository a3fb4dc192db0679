/*
 * Callback receiving a permission request's permission names and their grant results.
 */
package com.tencent.dontstarve;

public interface IPermissionCallBack {
    void RequestPermissionCallBack( String[] permissions, int[] grantResults );
}
