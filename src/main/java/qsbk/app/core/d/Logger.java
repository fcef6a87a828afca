package qsbk.app.core.d;

/**
 * The logger i under the name the push files use.
 */
public class Logger extends i {
}
