/*
 * Checked exception that carries only a detail message.
 */
package sss.com.traccar808app.model;

public class ServiceException extends Exception {
    public ServiceException(String detailMessage) {
        super(detailMessage);
    }
}
