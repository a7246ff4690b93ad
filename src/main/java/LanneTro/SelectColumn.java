package LanneTro;

/**
 * A callback that takes the items of a feed one at a time (a feed cache, for example): the
 * handler of RequestContext.runNamed and pushCallback.
 */
interface SelectColumn extends Handler {
}
