package cn.valvavio.imsdk.im.message;

/**
 * Queue status: the visitor's position and the waiting time the server gives.
 */
public class LineUp {
    private int position;
    private int time;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
