package com.dorratra.isengard.messageprimitives.service;

/**
 * A service one side offers the other over the connection.
 */
public interface IMessageService
{
}
