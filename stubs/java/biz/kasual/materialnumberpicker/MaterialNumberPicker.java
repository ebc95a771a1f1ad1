// Stand-in for the MaterialNumberPicker library, which no registry serves: a plain NumberPicker
// that takes its range and start value from the layout attributes in stubs/res.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {
    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialNumberPicker);
        setMinValue(a.getInt(R.styleable.MaterialNumberPicker_mnpMinValue, 0));
        setMaxValue(a.getInt(R.styleable.MaterialNumberPicker_mnpMaxValue, 0));
        setValue(a.getInt(R.styleable.MaterialNumberPicker_mnpValue, getMinValue()));
        a.recycle();
    }
}
