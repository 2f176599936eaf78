/*
 * Shows a privacy consent overlay whose text comes from an inline HTML string. The HTML is parsed,
 * and each link is swapped for a ClickableSpan that opens its address with an ACTION_VIEW intent.
 * The agree and disagree buttons pass true or false to the callback set by
 * LoadViewManager.showAgreementView, then ask LoadViewManager to remove the view.
 */
package com.drarotia.pricessdemo.loadview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarotia.pricessdemo.R;

public class AgreementView extends FrameLayout {
    static String TAG = "AgreementView";
    /**
     * Null until setCallback runs; with no callback, the buttons only remove the view.
     */
    AgreementCallback mCallback = null;

    AgreementView( final Context context ) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.bbg_view_agreement, this);
        TextView tx = findViewById(R.id.agreementText);
        // Needed for the ClickableSpans from setTextLink to receive taps; without a movement
        // method the links render but do nothing.
        tx.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "本隐私政策将向您说明:<br/>\n" +
                "    1、为了让您能够正常使用本APP相关功能，我们将向你申请以下权限：存储空间、电话权限和地理位置等权限，您有权拒绝或者撤回授权；<br/>\n" +
                "    2、未经您同意，我们不会从第三方获取，共享或者对外提供您的信息；<br/>\n"+
                "    3、我们会采取安全防护措施来保护您的隐私。<br/><br/>\n"+
                "    您可以查看完整版<a href='https://agreement.example/page/help/privacy'>《隐私政策》</a>和<a href='https://agreement.example/page/help/protocol'>《用户服务协议》</a>";
        tx.setText(setTextLink(context, text));
        Button btnAgree = findViewById(R.id.btn_agree);
        btnAgree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mCallback != null) {
                    mCallback.onResult(true);
                }
                // Removal goes through LoadViewManager, which removes its shared instance using
                // the WindowManager of the Activity passed in here.
                LoadViewManager.hideAgreementView(context);
            }
        });

        TextView btnDisagree = findViewById(R.id.btn_disagree);
        btnDisagree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mCallback != null) {
                    mCallback.onResult(false);
                }
                LoadViewManager.hideAgreementView(context);
            }
        });
    }


    public void setCallback( AgreementCallback callback )
    {
        mCallback = callback;
    }


    /**
     * Uses the overload that takes a flag from API 24 (N) on, where the one-argument form is
     * deprecated, and the older form below that level.
     */
    private Spanned fromHtml(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    /**
     * 设置文本连接,并提取超级连接
     * */
    public SpannableStringBuilder setTextLink(final Context context,String html) {
        if (!TextUtils.isEmpty(html)) {
            Spanned spanned = fromHtml(html);
            // Html.fromHtml normally returns a SpannableStringBuilder; any other Spanned type is
            // dropped, and the raw HTML, tags included, is returned as text.
            if (spanned instanceof SpannableStringBuilder) {
                SpannableStringBuilder style = (SpannableStringBuilder) spanned;
                int end = style.length();
                // Collects every link span over the whole text; when there are none, the parsed
                // text is returned unchanged.
                Object[] spans = style.getSpans(0, end, URLSpan.class);
                if (spans != null && spans.length != 0) {
                    for (int index = 0; index < spans.length; ++index) {
                        Object urlSpan = spans[index];
                        int spanStart = style.getSpanStart(urlSpan);
                        int spanEnd = style.getSpanEnd(urlSpan);
                        if (urlSpan instanceof URLSpan) {
                            // The new ClickableSpan covers the same range as the URLSpan it
                            // replaces, so the visible link text stays clickable while the tap is
                            // handled here with the stored address.
                            final String urlStr = ((URLSpan) urlSpan).getURL();
                            //去除超级连接样式
                            style.removeSpan(urlSpan);
                            //设置自定义超级连接
                            style.setSpan(new ClickableSpan() {
                                public void onClick(View widget) {
                                    Uri uri = Uri.parse(urlStr);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    //设置跳转浏览器
                                    context.startActivity(intent);
                                }
                            }, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                }

                return style;
            } else {
                return new SpannableStringBuilder(html);
            }
        } else {
            // Empty input gives an empty builder.
            return new SpannableStringBuilder(html);
        }
    }
}
