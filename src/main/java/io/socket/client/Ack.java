package main.java.io.socket.client;

public interface Ack {
    public void call(Object... args);
}
