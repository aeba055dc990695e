/*
 * Holds the JavaScript injected into panel pages and builds the calls that native code runs inside
 * them. The script installs once per document, records download file names from clicked anchors,
 * and delays revoking blob URLs by 60 seconds so they can still be fetched. It also exposes a save
 * function that posts base64 file data, and it posts the theme color whenever it changes.
 */
package ir.lanterio.app

import org.json.JSONObject

/**
 * Injected into the panel page: mirrors panel downloads to native code and
 * reports theme-color changes so the native bars can match the page.
 */
object PanelScript {
    /**
     * PanelPage registers the message listener under this name, and the script finds it as a
     * window property of the same name.
     */
    const val BRIDGE_NAME = "AcademyNative"

    /**
     * Saving sends only the base64 text after the data URL's comma. The theme color is the first
     * theme-color meta whose media matches, or else the body's background color. It is posted only
     * when it changes, and DOM or color-scheme changes are batched into one check 50 ms later.
     */
    val bootstrap =
        """
        (function(){
        if(window.__academyNative)return;window.__academyNative=1;
        var N=window.$BRIDGE_NAME;if(!N)return;
        function send(o){try{N.postMessage(JSON.stringify(o))}catch(e){}}
        var names={};
        var revoke=URL.revokeObjectURL.bind(URL);
        URL.revokeObjectURL=function(u){setTimeout(function(){revoke(u)},60000)};
        function mark(a){if(a&&a.href&&a.hasAttribute&&a.hasAttribute('download')){names[a.href]=a.getAttribute('download')||''}}
        var click=HTMLAnchorElement.prototype.click;
        HTMLAnchorElement.prototype.click=function(){mark(this);return click.apply(this,arguments)};
        document.addEventListener('click',function(e){var t=e.target;mark(t&&t.closest?t.closest('a[download]'):null)},true);
        window.__academySave=function(url,mime){fetch(url).then(function(r){return r.blob()}).then(function(b){var f=new FileReader();f.onloadend=function(){var s=String(f.result);send({t:'file',n:names[url]||'',m:b.type||mime||'',d:s.slice(s.indexOf(',')+1)})};f.readAsDataURL(b)}).catch(function(){send({t:'error'})})};
        var last=null,queued=false;
        function theme(){queued=false;var ms=document.querySelectorAll('meta[name="theme-color"]'),c='';for(var i=0;i<ms.length;i++){var m=ms[i].getAttribute('media');if(!m||matchMedia(m).matches){c=ms[i].getAttribute('content')||'';break}}if(!c&&document.body){c=getComputedStyle(document.body).backgroundColor}if(c!==last){last=c;send({t:'theme',c:c})}}
        function soon(){if(!queued){queued=true;setTimeout(theme,50)}}
        function watch(){theme();new MutationObserver(soon).observe(document.head||document.documentElement,{subtree:true,childList:true,attributes:true,attributeFilter:['content','media']});new MutationObserver(soon).observe(document.documentElement,{attributes:true});try{matchMedia('(prefers-color-scheme: dark)').addEventListener('change',soon)}catch(e){}}
        if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',watch);else watch();
        })();
        """.trimIndent()

    /**
     * JSONObject.quote escapes both values as JS string literals, so a null mime becomes "". The
     * leading check makes the call do nothing if the script is not installed.
     */
    fun saveBlob(
        url: String,
        mime: String?,
    ): String = "window.__academySave&&window.__academySave(${JSONObject.quote(url)},${JSONObject.quote(mime ?: "")})"
}
