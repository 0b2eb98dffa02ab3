package cn.com.drabevia.afa.aim.connector.aim;

import java.io.IOException;

/**
 * Thrown when the AIM server does not accept the registration.
 */
public class RegisterFailedException extends IOException
{
    private static final long serialVersionUID = 4263164781547356390L;

    public RegisterFailedException(String message)
    {
        super(message);
    }

    public RegisterFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
