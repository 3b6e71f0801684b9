/*
 * Holds an integer error code and its message. Both are set only in the constructor and read back
 * through the two getters.
 */
package com.wellebex.mcapi.util;

/**
 * 错误号与错误信息
 */
class ErrorMsg {
    private int m_iErrorCode;
    private String m_sErrorMsg;

    public ErrorMsg(int iErrorCode, String sErrorMsg){
        m_iErrorCode = iErrorCode;
        m_sErrorMsg = sErrorMsg;
    }

    public int getErrorCode(){
        return m_iErrorCode;
    }

    public String getErrorMsg(){
        return m_sErrorMsg;
    }
}
