/*
 * Orders ErrorMsg objects by ascending error code; equal codes compare as 0, so their relative
 * order is left to the sort.
 */
package com.wellebex.mcapi.util;

import java.util.Comparator;

/**
 * 错误消息排序比较
 */
class Compare implements Comparator<ErrorMsg> {
    public int compare(ErrorMsg arg0, ErrorMsg arg1){               
        if (arg0.getErrorCode() < arg1.getErrorCode()){
            return -1;
        }else if (arg0.getErrorCode() > arg1.getErrorCode()) {
            return 1;
        }else {
            return 0;
        }
    }
}
