/*
 * Checked exception that logs its message under the caller's tag through the configured logger as
 * soon as it is constructed.
 */
package com.dalnozo.sdk.exceptions;

import com.dalnozo.sdk.Logger;
import com.dalnozo.sdk.Dalnozo;

public class DNSSECException extends Exception {

    public DNSSECException(String TAG, String message) {
        super(message);
        Logger logger = Dalnozo.getConfig().getLogger();
        logger.logError(TAG, message);
    }
}
