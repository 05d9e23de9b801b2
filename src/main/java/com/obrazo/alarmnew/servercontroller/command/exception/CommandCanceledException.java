package com.obrazo.alarmnew.servercontroller.command.exception;

/**
 * Thrown by HttpCommand.checkRequest when a command was cancelled before or during its request.
 */
public class CommandCanceledException extends Exception {
}
