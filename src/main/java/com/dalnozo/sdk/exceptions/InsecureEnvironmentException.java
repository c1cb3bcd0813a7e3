/*
 * General security exception that carries only a message and logs nothing when created.
 */
package com.dalnozo.sdk.exceptions;

import java.security.GeneralSecurityException;

public class InsecureEnvironmentException
        extends GeneralSecurityException
{
    public InsecureEnvironmentException(String msg)
    {
        super(msg);
    }
}
