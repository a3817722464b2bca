package com.telvenex.events;

/*
* An event of a type, with the optional params its dispatcher hands on
* */
public class Event
{
    private String type;
    private Object params;

    public Event(String type)
    {
        this.type = type;
    }

    public Event(String type, Object params)
    {
        this.type = type;
        this.params = params;
    }

    public String getType()
    {
        return type;
    }

    public Object getParams()
    {
        return params;
    }
}
