/*
 * Holds two string constants described as a key modulus, one written in Base64 and the other in
 * hexadecimal.
 */
package com.elrelix.mobil;

/**
 * A holder of constants only; the private constructor below keeps it from being instantiated.
 */
final class Imza {
    private Imza() {}

    /** Base64 biçiminde anahtar modülü. */
    static final String MOD =
            "12SOOoXOHX3FPnKZvQpyjfyzJdNY//VzkW/7idBbUngvJMwQ86MQGtEF75BgawPVHt7ZSz2B59RoKyfekPHTd1GN69oL7Om7J03xcnjwBoUDyV0tH6g+LCf3PzXXCgzEbd087PINHi6hkpJqEx37lhxZcngPa/6U0LWb+3BKgPRBPY9JQQa0GkkTuD66l5w0ud2ma6o3eflkf+q4ZydQNSUujOkAJDoq2Ya6I1mjyjyxqDHpDpOLjrmaLgwjPMOoZ0AWFHPt6WYbF3fJTk1+4r1eH+G3IhGgp6QTJE6O9/V8uYhTPN0OMHEYhdETd5FpJdORzCi1/fd3i0nclCAUO4XX2dAf+iOlZWsDUi5QRQaKbM/yWg1O7fXsgFtFKj0byZodzHyMEhVgslbsUVFWP1q4YX2PK/7wbmkMMtAfVEq82GX+ZIxPqCHJquwA9N0tDCol3Xm7T6JtzoX0TVsNjlQWJ+L/9m/mdk4/YXMgi5na3L1f6FXaLcEbjeCIAk+l";

    /** Onaltılık biçimde anahtar modülü. */
    static final String GUNCEL_MOD =
            "d7648e3a85ce1d7dc53e7299bd0a728dfcb325d358fff573916ffb89d05b52782f24cc10f3a3101ad105ef90606b03d51eded94b3d81e7d4682b27de90f1d377518debda0bece9bb274df17278f0068503c95d2d1fa83e2c27f73f35d70a0cc46ddd3cecf20d1e2ea192926a131dfb961c5972780f6bfe94d0b59bfb704a80f4413d8f494106b41a4913b83eba979c34b9dda66baa3779f9647feab867275035252e8ce900243a2ad986ba2359a3ca3cb1a831e90e938b8eb99a2e0c233cc3a86740161473ede9661b1777c94e4d7ee2bd5e1fe1b72211a0a7a413244e8ef7f57cb988533cdd0e30711885d11377916925d391cc28b5fdf7778b49dc9420143b85d7d9d01ffa23a5656b03522e5045068a6ccff25a0d4eedf5ec805b452a3d1bc99a1dcc7c8c121560b256ec5151563f5ab8617d8f2bfef06e690c32d01f544abcd865fe648c4fa821c9aaec00f4dd2d0c2a25dd79bb4fa26dce85f44d5b0d8e541627e2fff66fe6764e3f6173208b99dadcbd5fe855da2dc11b8de088024fa5";
}
