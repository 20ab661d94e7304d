package de.telbenor.text

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BulletSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.leanplum.utils.SizeUtil
import de.telbenor.text.handlers.LiTagHandler
import de.telbenor.text.spans.ImprovedBulletSpan
import de.telbenor.text.spans.UrlSpanNoUnderline
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.CustomTypefaceSpan
import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist

object TextHelper {

    /**
     * Null is treated as empty text.
     */
    fun fromHtml(html: String?): Spanned {
        return fromHtmlInternal(html ?: "")
    }

    fun fromHtml(html: String, bulletPointRadius: Int, bulletPointGap: Int): Spanned {
        // Html.fromHtml(String, Int) exists only from API 24; older releases use the tag-handler
        // overload with LiTagHandler.
        val span = if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(html, 0)
        } else {
            Html.fromHtml(html, null, LiTagHandler())
        }
        val builder = SpannableStringBuilder(span)


        // Replace all bullet points in HTML code with ImprovedBulletSpan(..)
        val bulletSpans = builder.getSpans(0, builder.length,
            BulletSpan::class.java)

        for (bulletSpan in bulletSpans) {
            // Bounds are read before removeSpan, because a removed span reports -1 for its start
            // and end.
            val sStart = builder.getSpanStart(bulletSpan)
            val sEnd = builder.getSpanEnd(bulletSpan)

            builder.removeSpan(bulletSpan)
            builder.setSpan(ImprovedBulletSpan(bulletPointRadius, bulletPointGap), sStart, sEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Replace link spans with spans that draw links without underline
        val spans = builder.getSpans(0, builder.length, URLSpan::class.java)
        for (span in spans) {
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            builder.removeSpan(span)
            builder.setSpan(UrlSpanNoUnderline(span.url), start, end, 0)
        }

        return builder
    }

    /**
     *
     * Precondition: supported list of tags for Spanned Html.fromHtml()
     * including <b>, <i>, <u>, <big>, <small>, <tt>, <u>, <h1>~<h6>, <img/>,
     * <a>, <sub>, <sup>, <strike>, <s>, <strong>, <cite>, <blockquote>, <div>, <span>,
     * <p>, <br>, <ul>, <ol>, <li>
     *
     * If a tag should be displayed and it's not in that list, then it don't works!
     */
    fun getFormattedTextFromHtml(context: Context, html: String, bulletPointRadius: Int, bulletPointGap: Int): Spanned {

        /***************************
         * Remove unnecessary HTML elements and remove unsupported HTML code
         */
        val doc = Jsoup.parse(html)

        // Remove leading line breaks inside bold elements and remove empty bold elements.
        var boldEle = doc.select("h1, h2, h3, h4, b, strong")

        boldEle.forEach {
            // Loops because each removal moves the next child to index 0, so runs of several
            // leading br tags all go.
            while ((it.childNodeSize() > 0) && ((it.childNode(0).nodeName() == "br") || it.childNode(0).toString().isBlank())) {
                it.childNode(0).remove()
            }

            // Drops bold or heading elements holding only &nbsp; or whitespace, so no empty styled
            // lines appear.
            if ((it.html().trim() == "&nbsp;") || (it.text().trim().isEmpty())) {
                it.remove()
            }
        }

        // Remove leading empty nodes
        while ((doc.body().childNodeSize() > 0) && (doc.body().childNode(0).toString().trim().isEmpty())) { doc.body().childNode(0).remove() }

        // Only these tags and the href of a survive; other tags are removed but their text stays.
        val cleaner = Whitelist.none().addTags("p", "b", "i", "u", "h1", "h2", "h3", "h4", "strong", "a", "br", "ul", "li").addAttributes("a", "href")
        val resultHtml = doc.toString()
        val safeHtml = Jsoup.clean(resultHtml, cleaner)

        val span = if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(safeHtml, 0)
        } else {
            Html.fromHtml(safeHtml, null, LiTagHandler())
        }
        val builder = SpannableStringBuilder(span)


        // Remove bold StyleSpans; bold elements are styled with custom spans below
        val existingStyleSpans = builder.getSpans(0, builder.length, StyleSpan::class.java)
        // Every bold span is cleared here; only elements matched by the selector below get bold
        // back.
        val boldSpans = existingStyleSpans.filter { it.style == Typeface.BOLD }
        boldSpans.forEach { builder.removeSpan(it) }


        /***************************
         * Styling.
         */

        // Replace all bullet points in HTML code with ImprovedBulletSpan(..)
        val bulletSpans = builder.getSpans(0, builder.length,
            BulletSpan::class.java
        )

        for (bulletSpan in bulletSpans) {
            val sStart = builder.getSpanStart(bulletSpan)
            val sEnd = builder.getSpanEnd(bulletSpan)

            builder.removeSpan(bulletSpan)
            builder.setSpan(ImprovedBulletSpan(bulletPointRadius, bulletPointGap), sStart, sEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Replace link spans with spans that draw links without underline
        val spans = builder.getSpans(0, builder.length,
            URLSpan::class.java
        )
        for (span in spans) {
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            builder.removeSpan(span)
            builder.setSpan(UrlSpanNoUnderline(span.url), start, end, 0)
        }

        /////// Format b and h tags
        val textSizeSP = 21
        // AbsoluteSizeSpan with dip=false expects pixels, so 21sp is converted first.
        val sizeInPx = SizeUtil.spToPx(context, textSizeSP)

        val typefaceSourceSansProBold = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold)

        val colorInt = ContextCompat.getColor(context, R.color.deep_see_green)

        // Add styling for bold elements
        boldEle = doc.select("body > h1, body > h2, body > h3, body > h4, body > b, body > strong, p > b")
        boldEle.forEach {
            // The first occurrence of the text is styled. For "<p>Yoga</p><h2>Yoga</h2>" the
            // paragraph word is matched, not the heading. Text whose whitespace differs after
            // conversion is not found and is skipped.
            val start = builder.toString().indexOf(it.text())
            val end = start + it.text().length

            // Empty element text gives end == start and is skipped.
            if ((start != -1) && (end != -1) && (end > start)) {
                builder.setSpan(ForegroundColorSpan(colorInt), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(AbsoluteSizeSpan(sizeInPx, false), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.setSpan(CustomTypefaceSpan(typefaceSourceSansProBold), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }

        return builder
    }


    private fun fromHtmlInternal(html: String): Spanned {
        return if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(html, 0)
        } else {
            // Unlike the other methods, older releases get no LiTagHandler here.
            @Suppress("DEPRECATION")
            (Html.fromHtml(html))
        }
    }
}
