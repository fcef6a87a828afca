package qsbk.app.core.b.a;

/**
 * A server answer under the name the push files use.
 */
public class Response extends a {

    public Response(a answer) {
        super(answer.parent);
    }
}
