/*
 * Builds and parses a 16-byte user-info packet. The String-taking constructor turns the user ID
 * into four little-endian bytes and fills a five-byte user_data block. toBytes then lays out the
 * two type bytes, the ID, two weights scaled by ten, and that block. The byte-array constructor
 * reads the same offsets back into int and float fields for the getters. The two paths fill
 * different fields: packets built for sending use user_id_to_byte and user_data, while parsed
 * packets fill user_id, data_type, name, sex, age and height.
 */
package com.cymetro.wankasportwristlet.model;

import java.util.Arrays;

/**************  下发时的用户数据存储结构  ***********************/
public class SendUserInfo {
    private int class_type;
    private int type;
    private int user_id; //设备绑定用户
    private float weight_low, weight_high;
    private int data_type = 0x10;
    private int name, sex, age, height;
    /**
     * Filled only by the String-taking constructor; the byte-array constructor leaves it
     * untouched.
     */
    byte[] user_id_to_byte = new byte[4]; //用户ID，低字节在前

    public SendUserInfo(int class_type, int type, String user_id, float weight_low, float weight_high, int sex, int age, byte name, byte height, byte sportType) {
        this.class_type = class_type;
        this.type = type;
        int user_id_int = 0;
        // A null, empty or non-numeric ID leaves the value at 0, because any parse exception is
        // swallowed.
        if (user_id != null && user_id.length() > 0) {
            try {
                user_id_int = Integer.valueOf(user_id);
            } catch (Exception e) {

            }
        }
        // Least significant byte first: ID 258 becomes {2, 1, 0, 0}.
        user_id_to_byte[0] = (byte) (user_id_int & 0xff);
        user_id_to_byte[1] = (byte) ((user_id_int >>> 8) & 0xff);
        user_id_to_byte[2] = (byte) ((user_id_int >>> 16) & 0xff);
        user_id_to_byte[3] = (byte) ((user_id_int >>> 24) & 0xff);

        this.weight_low = weight_low;
        this.weight_high = weight_high;
        // A byte is signed, so any value from -128 to 0 is replaced by 1 before it is stored.
        if (height <= 0) {
            height = 1;
        }
        user_data[0] = 0x10;
        user_data[1] = 0x01;
        user_data[2] = name;
        user_data[3] = height;
        user_data[4] = sportType;
    }

    /**
     * Field initializers run before any constructor body, whatever their position in the class, so
     * this array already exists when the constructor writes to it.
     */
    private byte[] user_data = new byte[5]; //用户数据

    public byte[] toBytes() {
        // Index 15 is never written and stays 0.
        byte[] bytes = new byte[packetLength()];
        bytes[0] = (byte) class_type;
        bytes[1] = (byte) type;
        bytes[2] = user_id_to_byte[0];
        bytes[3] = user_id_to_byte[1];
        bytes[4] = user_id_to_byte[2];
        bytes[5] = user_id_to_byte[3];

        // Weight is sent in tenths, low byte then high byte: 65.5 becomes 655, written as 143 and
        // 2. Any fraction below a tenth is dropped by the int cast.
        bytes[6] = (byte) (((int) (weight_low * 10)) % 256);
        bytes[7] = (byte) (((int) (weight_low * 10)) / 256);
        bytes[8] = (byte) (((int) (weight_high * 10)) % 256);
        bytes[9] = (byte) (((int) (weight_high * 10)) / 256);
        bytes[10] = user_data[0];
        bytes[11] = user_data[1];
        bytes[12] = user_data[2];
        bytes[13] = user_data[3];
        bytes[14] = user_data[4];
        return bytes;
    }

    public SendUserInfo(byte[] bytes) {
        class_type = bytes[0] & 0xff;
        type = bytes[1] & 0xff;
        // Rebuilds the ID from the little-endian bytes at offsets 2 to 5. It takes the highest
        // byte first and shifts left eight bits before adding each lower one. Bytes {2, 1, 0, 0}
        // give 258.
        user_id |= bytes[5] & 0xff;
        user_id <<= 8;
        user_id |= bytes[4] & 0xff;
        user_id <<= 8;
        user_id |= bytes[3] & 0xff;
        user_id <<= 8;
        user_id |= bytes[2] & 0xff;

        // Reverses the tenths encoding: (143 + 256 * 2) / 10 gives 65.5.
        weight_low = ((bytes[6] & 0xff) + 256.0f * (bytes[7] & 0xff)) / 10.0f;
        weight_high = ((bytes[8] & 0xff) + 256.0f * (bytes[9] & 0xff)) / 10.0f;
        data_type = (bytes[10] & 0xff);
        name = (bytes[11] & 0xff);
        sex = (bytes[12] & 0xff);
        age = (bytes[13] & 0xff);
        height = (bytes[14] & 0xff);
    }

    /**
     * toBytes allocates this size. The byte-array constructor reads offsets 0 to 14, so shorter
     * input throws ArrayIndexOutOfBoundsException.
     */
    public static int packetLength() {
        return 16;
    }

    public int getType() {
        return type;
    }

    public int getUserId() {
        return user_id;
    }

    public float getWeightLow() {
        return weight_low;
    }

    public float getWeightHigh() {
        return weight_high;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "Send_cheng_userinfo [class_type=" + class_type + ", type="
                + type + ", user_id=" + user_id + ", weight_low="
                + weight_low + ", weight_high=" + weight_high
                + ", data_type=" + data_type + ", name=" + name + ", sex="
                + sex + ", age=" + age + ", height=" + height
                + ", user_id_to_byte=" + Arrays.toString(user_id_to_byte)
                + ", user_data=" + Arrays.toString(user_data) + "]";
    }

}
