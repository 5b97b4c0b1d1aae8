// Stand-in for the maker's framework: the members this program calls.
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

public class BusinessException extends RuntimeException {

    public BusinessException(String pattern, Object... args) {
        super(MessageFormat.format(pattern, args));
    }

    public BusinessException(Throwable cause, String message) {
        super(message, cause);
    }
}
