// Stand-in for the t2sdk client library (not available here): only what mcapi and its example use.
package com.wellebex.t2sdk.interfaces;

public class T2SDKException extends Exception {
    public T2SDKException(String errorInfo) {
        super(errorInfo);
    }

    public String getErrorInfo() {
        return getMessage();
    }
}
