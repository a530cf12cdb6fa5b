/* Stand-in for TaCZ's BulletData (stubs/): a gun's projectile parameters. */
package com.tacz.guns.resource.pojo.data.gun;

public final class BulletData {
    private final float damageAmount;
    private final int bulletAmount;
    private final float speed;
    private final float lifeSecond;
    private final ExtraDamage extraDamage;

    public BulletData(float damageAmount, int bulletAmount, float speed, float lifeSecond, ExtraDamage extraDamage) {
        this.damageAmount = damageAmount;
        this.bulletAmount = bulletAmount;
        this.speed = speed;
        this.lifeSecond = lifeSecond;
        this.extraDamage = extraDamage;
    }

    public float getDamageAmount() {
        return damageAmount;
    }

    public int getBulletAmount() {
        return bulletAmount;
    }

    public float getSpeed() {
        return speed;
    }

    public float getLifeSecond() {
        return lifeSecond;
    }

    public ExtraDamage getExtraDamage() {
        return extraDamage;
    }
}
