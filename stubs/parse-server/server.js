// The app's backend: the real Parse Server on the local PostgreSQL database, at
// http://localhost:1337/parse . Started (and stopped) by start.sh / stop.sh beside this file.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { sendMail } = require('./mail-adapter');

process.chdir(__dirname); // files/ (uploaded files) lives beside this file

ParseServer.startApp({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'cleanit-local-master-key',
  databaseURI: 'postgres://cleanit:cleanit@localhost:5432/cleanit',
  serverURL: 'http://localhost:1337/parse',
  publicServerURL: 'http://localhost:1337/parse',
  appName: 'Cleanit',
  filesAdapter: new FSFilesAdapter(),
  emailAdapter: { sendMail },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  mountPath: '/parse',
  port: 1337,
}).catch((e) => {
  console.error(e);
  process.exit(1);
});
