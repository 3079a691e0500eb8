/*
 * Lets a command fragment report input validity, errors and command text.
 */
package sss.com.traccar808app.activities;

public interface ICmdFragmentStatus {
    public boolean isCmdDataEntryValid();
    public String getErrorString();
    public String getCmdText();
}
