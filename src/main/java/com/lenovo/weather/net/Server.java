package com.lenovo.weather.net;

/**
 * Empty class with no fields or methods.
 */
public class Server {
}
