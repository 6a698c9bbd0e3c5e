/*
 * Holds one static helper that reverses the entity escaping of stored text values.
 */
package com.zaldetra.controlm.services.localInvoker.utils;

/**
 * String helpers for values stored by the local invoker.
 */
public final class LocalInvokerStringUtil
{
    /**
     * No instances, since the class has only static helpers.
     */
    private LocalInvokerStringUtil()
    {
    }

    /**
     * Turns the escaped form in which values are stored back into plain text. &amp;amp; is undone
     * last, so "&amp;amp;lt;" gives "&amp;lt;" and not "&lt;". Null stays null.
     */
    public static String asXml(String escaped)
    {
        if (escaped == null)
        {
            return null;
        }
        // Only these five named entities are undone; numeric references such as &#39; pass through
        // unchanged.
        return escaped.replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }
}
