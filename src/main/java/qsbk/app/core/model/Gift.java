package qsbk.app.core.model;

import java.io.Serializable;

/**
 * A gift of the gift list in the server's config: id (gd), name (gn), image (ig) and price in
 * diamonds (pr); selected while it is the one picked in the gift box.
 */
public class Gift implements Serializable {

    public long gd;
    public String gn;
    public String ig;
    public long pr;
    public boolean selected;
}
