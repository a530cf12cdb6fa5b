package com.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.example.serveflight.mixin.client.CameraMixin;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

/** A mixin class rebuilt as a subclass of the class it is applied to, since the stand-in host weaves no mixins: its
 *  handlers, which cast this to the target, then run on a real target object. Shadow (abstract) methods are dropped,
 *  so calls reach the target's own; one constructor hands its arguments to the target's constructor of that form. */
public final class Mixins {
    private Mixins() {
    }

    public static Class<?> onto(Class<?> mixin, Class<?> target, Class<?>... ctorArgs) throws Exception {
        String name = mixin.getName();
        byte[] b;
        try (var in = mixin.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            b = in.readAllBytes();
        }
        b[7] = 61; // the classpath's ASM 9.2 reads class files up to Java 17's; nothing newer is in them
        String sup = Type.getInternalName(target);
        Constructor<?> ctor = target.getDeclaredConstructor(ctorArgs);
        String desc = Type.getConstructorDescriptor(ctor);
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9, w) {
            @Override
            public void visit(int v, int acc, String n, String sig, String s, String[] itf) {
                super.visit(v, acc & ~Opcodes.ACC_ABSTRACT, n, null, sup, itf);
                MethodVisitor m = super.visitMethod(Opcodes.ACC_PUBLIC, "<init>", desc, null, null);
                m.visitCode();
                m.visitVarInsn(Opcodes.ALOAD, 0);
                int slot = 1;
                for (Type t : Type.getArgumentTypes(desc)) {
                    m.visitVarInsn(t.getOpcode(Opcodes.ILOAD), slot);
                    slot += t.getSize();
                }
                m.visitMethodInsn(Opcodes.INVOKESPECIAL, sup, "<init>", desc, false);
                m.visitInsn(Opcodes.RETURN);
                m.visitMaxs(0, 0);
                m.visitEnd();
            }

            @Override
            public MethodVisitor visitMethod(int acc, String n, String d, String sig, String[] ex) {
                return n.equals("<init>") || (acc & Opcodes.ACC_ABSTRACT) != 0 ? null : super.visitMethod(acc, n, d, sig, ex);
            }
        }, 0);
        byte[] out = w.toByteArray();
        return new ClassLoader(mixin.getClassLoader()) {
            Class<?> make() {
                return defineClass(name, out, 0, out.length);
            }
        }.make();
    }

    /** A camera set up for the viewer, then through CameraMixin's handler at the end of Camera.setup. */
    public static Camera camera(Entity viewer, boolean thirdPerson) throws Exception {
        Class<?> c = onto(CameraMixin.class, Camera.class);
        Camera cam = (Camera) c.getConstructor().newInstance();
        cam.setup(viewer.level(), viewer, thirdPerson, false, 1f);
        Method tail = c.getMethod("ia$setup", BlockGetter.class, Entity.class, boolean.class, boolean.class, float.class,
                CallbackInfo.class);
        tail.invoke(cam, viewer.level(), viewer, thirdPerson, false, 1f, new CallbackInfo("setup", false));
        return cam;
    }
}
