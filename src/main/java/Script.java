public class Script {
    public int status;
    public int position;
    byte[] data;
    String trace = "";
    private int waited;

    Script(byte[] data) {
        load(data);
    }

    void load(byte[] data) {
        this.data = data;
        position = 0;
        status = 0;
        waited = 0;
    }

    void call(String trace) {
        this.trace = trace;
        position = 0;
        status = 0;
        waited = 0;
    }

    byte readByte() {
        if (data == null || position >= data.length) {
            status = -1;
            return 0;
        }
        return data[position++];
    }

    int readWord() {
        return (readByte() << 8) | (readByte() & 0xff);
    }

    // runs the instruction that read n bytes after its wait byte again next frame
    void skip(int n) {
        position -= n + 1;
    }

    // waits as many frames as the instruction's wait byte says
    void delay(int n) {
        if (++waited < (data[position - n - 1] & 0xff)) {
            skip(n);
        } else {
            waited = 0;
        }
    }

    void suspend() {
        status = 1;
    }

    void finish() {
        status = 2;
    }
}
