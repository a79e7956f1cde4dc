class Particle extends Sprite { void init(int a, int b, int c, int d, short[] e) {} void load(int a, int b, int c, int d, short[] e) {} }
