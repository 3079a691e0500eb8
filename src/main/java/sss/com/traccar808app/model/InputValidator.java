/*
 * Two input checks that return false instead of throwing: one accepts a non-blank integer no
 * greater than a limit, and the other accepts text that InetAddress can resolve.
 */
package sss.com.traccar808app.model;

import java.net.InetAddress;

public class InputValidator
{

    public static boolean ValidateNumberString(String strNumber, int nMaxVal)
    {
        boolean bIsOk = false;

        try
        {
            if(strNumber != null && strNumber.trim().length() != 0)
            {
                // The text is not trimmed before parsing, so " 5" fails. With a limit of 10, "12"
                // gives false and "-3" gives true.
                int nVal = Integer.parseInt(strNumber);

                if(nVal <= nMaxVal)
                {
                    bIsOk = true;
                }else
                {
                    bIsOk = false;
                }
            }

        }catch (Exception E)
        {
            bIsOk = false;
        }

        return  bIsOk;
    }
    public static boolean ValidateIP(String strIP)
    {
        boolean bSuccess = false;

        try
        {
            if(strIP != null && strIP.trim().length() != 0)
            {
                // Host names pass as well as literal addresses, and resolving a name may perform a
                // network lookup.
                InetAddress.getByName(strIP);

                bSuccess = true;
            }

        }catch (Exception E)
        {
            bSuccess = false;
        }

        return bSuccess;
    }
}
