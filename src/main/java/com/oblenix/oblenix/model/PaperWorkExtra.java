package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * An extra service chosen for a paperwork order, handed to the confirm screen in a list.
 */
public class PaperWorkExtra implements Serializable {
    private String title;
    private int id;
    private int price;

    public PaperWorkExtra(String title, int id, int price) {
        this.title = title;
        this.id = id;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }
}
