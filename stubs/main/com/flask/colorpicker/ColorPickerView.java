// Stand-in for the colour picker library's ColorPickerView (the library is not served here): only its wheel types.
package com.flask.colorpicker;

public class ColorPickerView {
    public enum WHEEL_TYPE {
        CIRCLE
    }
}
