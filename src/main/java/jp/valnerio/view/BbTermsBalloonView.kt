/*
 * Draws a semi-transparent speech balloon behind an inflated text layout: a 300 by 80 dp rounded
 * rectangle with a downward tail centred under its bottom edge. The outline is built once in init
 * as a pixel Path, using roundedRect and dpToPx. onDraw fills that path with fillPaint, whose
 * colour comes from bgColor. fadeOut hides the whole view once.
 */
package jp.valnerio.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.TextView
import jp.valnerio.R

class BbTermsBalloonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /* 角丸矩形のラジウス */
    private val cornerRadius = 10

    /* 吹き出しのシッポの器 横幅 */
    private val arrowBaseWidth = 30
    /* 吹き出しのシッポの横幅 */
    private val arrowTipWidth = 70
    /* 吹き出しのシッポの高さ */
    private val arrowHeight = 12
    /* 吹き出しのシッポのインセット */
    private val arrowInset = 30
    /* 本体下端からシッポ先端までの高さ */
    private val tailOffset = arrowHeight + arrowInset
    /* 本体の縦サイズ */
    private val bodyHeight = 80
    /* 本体の横サイズ */
    private val bodyWidth = 300
    /* 全体の縦サイズ */
    private val totalHeight = bodyHeight + tailOffset

    // 子View
    val textView: TextView

    /* 背景色 */
    var bgColor: Int = 0
        // color 変更時にalphaを178に設定
        set(value) {
            // The forced alpha replaces any alpha in value, so opaque #000000 becomes black at
            // about 70% opacity.
            field = value
            fillPaint.color = value
            fillPaint.alpha = 178
        }
    /* 塗りつぶしペイント */
    private val fillPaint: Paint
    /* バルーン本体のパス */
    private val balloonPath: Path = Path()

    init {
        LayoutInflater.from(context).inflate(R.layout.bb_terms_balloon_view, this)
        textView = findViewById(R.id.text)

        // This paint must exist before bgColor is assigned below, because the bgColor setter
        // writes into it.
        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }
        bgColor = Color.parseColor("#000000")

        /* 角丸の本体と下向きのシッポを描画 */
        balloonPath.apply {
            // The outline is traced clockwise in dp. Each corner is a 90 degree arc on the square
            // from roundedRect, so the first arc turns from (0,10) to (10,0).
            moveTo(dpToPx(0), dpToPx(cornerRadius))
            arcTo(roundedRect(cornerRadius, cornerRadius, cornerRadius), -180f, 90f, false)
            lineTo(dpToPx(bodyWidth - cornerRadius), dpToPx(0))
            arcTo(
                roundedRect(bodyWidth - cornerRadius, cornerRadius, cornerRadius), -90f, 90f, false
            )
            lineTo(dpToPx(bodyWidth), dpToPx(bodyHeight - cornerRadius))
            arcTo(
                roundedRect(
                    bodyWidth - cornerRadius, bodyHeight - cornerRadius, cornerRadius
                ), 0f, 90f, false
            )
            // The tail uses integer division. With width 300 the stem spans x 135..165 from y 80
            // to 92, then flares to x 115..185 and meets the tip at (150,122), since totalHeight
            // is 80+12+30.
            lineTo(dpToPx(bodyWidth / 2 + arrowInset / 2), dpToPx(bodyHeight))
            lineTo(dpToPx(bodyWidth / 2 + arrowInset / 2), dpToPx(bodyHeight + arrowHeight))
            lineTo(dpToPx(bodyWidth / 2 + arrowTipWidth / 2), dpToPx(bodyHeight + arrowHeight))
            lineTo(dpToPx(bodyWidth / 2), dpToPx(totalHeight))
            lineTo(dpToPx(bodyWidth / 2 - arrowTipWidth / 2), dpToPx(bodyHeight + arrowHeight))
            lineTo(dpToPx(bodyWidth / 2 - arrowInset / 2), dpToPx(arrowHeight + bodyHeight))
            lineTo(dpToPx(bodyWidth / 2 - arrowInset / 2), dpToPx(bodyHeight))
            lineTo(dpToPx(cornerRadius), dpToPx(bodyHeight))
            arcTo(
                roundedRect(cornerRadius, bodyHeight - cornerRadius, cornerRadius), 90f, 90f, false
            )
            close()
        }

        // A ViewGroup skips onDraw by default, so without this the balloon would never be painted.
        setWillNotDraw(false)

    }

    /**
     * Returns the pixel bounds of a square of side 2r centred on (x,y) in dp, which arcTo uses as
     * the oval for a corner. For example, (10,10,10) gives 0..20 dp on both axes.
     */
    fun roundedRect(x: Int, y: Int, r: Int): RectF {
        return RectF(dpToPx(x - r), dpToPx(y - r), dpToPx(x + r), dpToPx(y + r))
    }

    /* dpをピクセルに変換 */
    fun dpToPx(dp: Int): Float {
        // The value is not rounded, and at density 2.0 the 300 dp body is 600 px wide.
        return dp * resources.displayMetrics.density
    }

    /**
     * 吹き出しをフェードアウト
     */
    private var fadeStarted = false
    fun fadeOut() {
        // The flag is never cleared, so repeated calls start only one animation.
        if (!fadeStarted) {
            val anim = AlphaAnimation(1f, 0f).apply {
                duration = 500
                // After 500 ms the view stays at zero alpha but is still laid out and takes space.
                fillAfter = true
            }
            startAnimation(anim)
            fadeStarted = true
        }
    }

    /**
     * View 描画時処理
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This runs before the children are drawn, so the balloon sits behind the inflated text.
        canvas.drawPath(balloonPath, fillPaint)
    }
}
