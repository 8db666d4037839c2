package net.s17s.s17ray.view.secondary

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

class RKTagsGridView : GridView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onMeasure(expectedWidth: Int, expectedHeight: Int) {
        // Measure with a very large AT_MOST height so every row is laid out
        val tmpExpectedHeight =
            MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(expectedWidth, tmpExpectedHeight)
    }
}
