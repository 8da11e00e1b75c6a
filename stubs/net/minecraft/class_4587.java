// Stand-in for the game's matrix stack (class_4587): a stack of JOML position matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Matrix4f());
    }

    /** Push: a copy of the top becomes the new top. */
    public void method_22903() {
        // Only a position matrix is kept; the game's entries also carry a normal matrix.
        stack.push(new Matrix4f(stack.peek()));
    }

    /** Pop: back to the matrix before the matching push. */
    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("matrix stack underflow");
        stack.pop();
    }

    /** Translate. */
    public void method_22904(double x, double y, double z) {
        stack.peek().translate((float) x, (float) y, (float) z);
    }

    public void multiply(Quaternionf rotation) {
        stack.peek().rotate(rotation);
    }

    /** The current matrix (live). */
    public Matrix4f top() {
        return stack.peek();
    }

    /** True when every push was popped. */
    public boolean isEmpty() {
        return stack.size() == 1;
    }
}
