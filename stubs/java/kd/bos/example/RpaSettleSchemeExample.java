package kd.bos.example;

/**
 * Example run: placeholder until the stand-in core lands.
 */
public class RpaSettleSchemeExample {
    public static void main(String[] args) {
    }
}
