// _User.rate = rounded average of the ratings received; Category.annonceCount follows new annonces.
const updateRate = async ({ object }) => {
  const user = object.get('user_id_to');
  if (!user) return;
  const rates = await new Parse.Query('Rating').equalTo('user_id_to', user).limit(10000).find({ useMasterKey: true });
  if (rates.length) user.set('rate', Math.round(rates.reduce((s, r) => s + (r.get('rate') || 0), 0) / rates.length));
  else user.unset('rate');
  await user.save(null, { useMasterKey: true });
};
Parse.Cloud.afterSave('Rating', updateRate);
Parse.Cloud.afterDelete('Rating', updateRate);

Parse.Cloud.afterSave('Annonce', async ({ object }) => {
  if (object.existed()) return;
  for (const key of ['category', 'categoryParent']) {
    const c = object.get(key);
    if (c) await c.increment('annonceCount').save(null, { useMasterKey: true });
  }
});

// Postgres sorts a missing viewCount above every count: new annonces start at 0, as Mongo would order them.
Parse.Cloud.beforeSave('Annonce', ({ object }) => { if (object.get('viewCount') == null) object.set('viewCount', 0); });
