/*
 * Stand-in for the platform's StyleCss: the inline style of a shown form (kept, not drawn).
 */
package kd.bos.form;

public class StyleCss {
}
