// Stand-in for the template cache the engine context hands out: a subclass of Tom, whose methods take a Tom.
package com.ibm.bpe.database;

public class TomExtended extends Tom
{
}
