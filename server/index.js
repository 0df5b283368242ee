// Local Parse Server for the app: PostgreSQL storage, files on disk, cloud code in cloud/main.js.
const { ParseServer, FileSystemAdapter } = require('parse-server');
const PostgresStorageAdapter = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter').default;

const URL = 'http://127.0.0.1:1337/parse';

// Mongo forms the Postgres adapter lacks: equality on an array field ("contains") and \Q...\E in $regex.
const literal = s => s.replace(/\\Q([\s\S]*?)(\\E|$)/g, (_, t) => t.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'));
const rewrite = (schema, query) => {
  for (const [key, v] of Object.entries(query || {})) {
    if (schema.fields[key]?.type === 'Array' && typeof v !== 'object') query[key] = { $all: [v] };
    else if (typeof v?.$regex === 'string') v.$regex = literal(v.$regex);
  }
  return query;
};

class Adapter extends PostgresStorageAdapter {
  find(c, s, q, ...a) { return super.find(c, s, rewrite(s, q), ...a); }
  count(c, s, q, ...a) { return super.count(c, s, rewrite(s, q), ...a); }
  distinct(c, s, q, ...a) { return super.distinct(c, s, rewrite(s, q), ...a); }
}

ParseServer.startApp({
  appId: 'istibdel',
  masterKey: 'istibdel-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseAdapter: new Adapter({ uri: 'postgres://postgres@127.0.0.1:5433/istibdel' }),
  filesAdapter: new FileSystemAdapter(),
  cloud: __dirname + '/cloud/main.js',
  serverURL: URL,
  publicServerURL: URL,
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true, allowedFileUrlDomains: ['*'] },
});
