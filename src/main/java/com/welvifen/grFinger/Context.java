package com.welvifen.grFinger;

/**
 * A matching context, named by its id.
 */
public class Context {

    /**
     * Only the id is held; two contexts with the same id cannot be told apart.
     */
    private final int id;

    public Context(int id)
    {
      this.id = id;
    }

    public int getId()
    {
      return id;
    }
}
